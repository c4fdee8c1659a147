/*
 * Lists recharge products in a RecyclerView. Each row shows the name, a bonus label when send is
 * positive, and the price. A tap passes the whole Product to onItemClicked.
 */
package app.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.ui.recording.BaseViewHolder
import app.call.common.R
import kotlinx.android.synthetic.main.common_item_wallet_product.view.*
import me.zennerel.model.data.recharge.Product

class ProductAdapter(context: Context, private val onItemClicked: ((Product) -> Unit)): RecyclerView.Adapter<ProductAdapter.ProductViewHolder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    private val products = ArrayList<Product>()

    override fun getItemCount(): Int {
        return products.size
    }

    fun setProducts(list: ArrayList<Product>?){
        // A null or empty list returns before any change or notify, so the previous products stay
        // on screen.
        if (list.isNullOrEmpty()) return
        products.clear()
        products.addAll(list)

        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProductViewHolder {
        val root = inflater.inflate(R.layout.common_item_wallet_product, parent, false)
        return ProductViewHolder(root)
    }

    override fun onBindViewHolder(holder: ProductViewHolder, position: Int) {
        val product: Product = products[position]
        holder.itemView.tv_product_name.text = product.name.toString()

        if (product.send > 0){
            holder.itemView.tv_product_discount.visibility = View.VISIBLE

            // rewardKind 1 selects the 首充赠送 wording; every other value uses 再送. Both are followed
            // by send and 口粮.
            if (product.rewardKind == 1){
                holder.itemView.tv_product_discount.text = "首充赠送" + product.send + "口粮"
            }else{
                holder.itemView.tv_product_discount.text = "再送" + product.send + "口粮"
            }

        }else {
            // Hidden explicitly because a recycled row may still show a previous product's bonus.
            holder.itemView.tv_product_discount.visibility = View.GONE
        }

        // price is divided by 100 as a float and printed with two decimals, so 1990 shows as
        // 19.90元.
        holder.itemView.tv_product_price.text = String.format("%.2f元", product.price / 100f)
        holder.itemView.setOnClickListener{
            onItemClicked.invoke(product)
        }
    }

    inner class ProductViewHolder(itemView: View) : BaseViewHolder(itemView)
}
